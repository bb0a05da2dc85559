/*
 * Renders the login and registration form. Field values and the chosen tab live in local saveable
 * state, while the caller's AuthUiState supplies the busy flag and the error or info messages. A
 * single submit lambda, fired by the button and by the keyboard's Done action, clears focus and
 * then calls onLogin or onRegister depending on the current tab. SegmentedTabs reports tab taps
 * back up, and the screen resets the confirmation field and the messages before the form switches
 * mode. Editing the username also asks the caller to clear any message on display.
 */
package com.alvidex.gateway.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.WindowInsets

import com.alvidex.gateway.R
import com.alvidex.gateway.ui.AuthUiState
import com.alvidex.gateway.ui.components.BrandMark
import com.alvidex.gateway.ui.components.ErrorBanner
import com.alvidex.gateway.ui.components.PrimaryButton
import com.alvidex.gateway.ui.components.StTextField
import com.alvidex.gateway.ui.theme.StColors
import com.alvidex.gateway.ui.theme.StShapes

@Composable
fun AuthScreen(
    state: AuthUiState,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String) -> Unit,
    onClearMessages: () -> Unit,
) {
    // rememberSaveable keeps the tab and all three fields across configuration changes such as
    // rotation, so typed values are not lost.
    var tab by rememberSaveable { mutableStateOf(AuthTab.Login) }
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    // Used to move from one field to the next on Next and to hide the keyboard before submitting.
    val focus = LocalFocusManager.current

    // Shared by the submit button and the keyboard "Done" actions.
    val submit = {
        focus.clearFocus()
        if (tab == AuthTab.Login) onLogin(username, password)
        else onRegister(username, password, confirm)
    }

    // Safe-drawing insets keep the form clear of the status bar, the navigation bar and display
    // cutouts.
    Box(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // The column scrolls so the lower fields and the button stay reachable when the content is
        // taller than the viewport.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(72.dp))
            BrandMark()
            Spacer(Modifier.height(28.dp))
            Text(
                text = stringResource(R.string.app_name),
                color = StColors.text,
                style = MaterialTheme.typography.displaySmall,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Ton téléphone devient une passerelle SMS et MMS.",
                color = StColors.textSecondary,
                style = MaterialTheme.typography.bodyLarge,
            )

            Spacer(Modifier.height(40.dp))

            // Tapping the tab that is already selected does nothing. A real switch empties the
            // confirmation field and clears messages, so nothing from the Register mode remains
            // after going to Login and back.
            SegmentedTabs(tab) { newTab ->
                if (newTab != tab) {
                    tab = newTab
                    confirm = ""
                    onClearMessages()
                }
            }

            Spacer(Modifier.height(24.dp))

            // Input is cut to 32 characters, so pasting 40 keeps the first 32. Messages are
            // cleared only when an error or info is actually shown, which avoids a callback on
            // every keystroke.
            StTextField(
                value = username,
                onValueChange = {
                    username = it.take(32)
                    if (state.error != null || state.info != null) onClearMessages()
                },
                label = "Nom d’utilisateur",
                enabled = !state.busy,
                imeAction = ImeAction.Next,
                onImeAction = { focus.moveFocus(FocusDirection.Down) },
            )
            Spacer(Modifier.height(12.dp))
            // In Register the keyboard's action moves focus to the confirmation field, and in
            // Login it submits straight away. The caller's messages are not cleared on password
            // edits.
            StTextField(
                value = password,
                onValueChange = { password = it },
                label = "Mot de passe",
                isPassword = true,
                enabled = !state.busy,
                imeAction = if (tab == AuthTab.Register) ImeAction.Next else ImeAction.Done,
                onImeAction = {
                    if (tab == AuthTab.Register) focus.moveFocus(FocusDirection.Down)
                    else submit()
                },
            )

            // The confirmation block is composed only while Register is selected. It fades and
            // expands on entry and collapses faster on exit.
            AnimatedVisibility(
                visible = tab == AuthTab.Register,
                enter = fadeIn(tween(250)) + expandVertically(tween(300, easing = FastOutSlowInEasing)),
                exit = fadeOut(tween(150)) + shrinkVertically(tween(250, easing = FastOutSlowInEasing)),
            ) {
                Column {
                    Spacer(Modifier.height(12.dp))
                    // The mismatch highlight appears only after something is typed. For example,
                    // password "abc123" with confirm "abc" is flagged, and an empty confirm is
                    // not.
                    StTextField(
                        value = confirm,
                        onValueChange = { confirm = it },
                        label = "Confirmer le mot de passe",
                        isPassword = true,
                        enabled = !state.busy,
                        isError = confirm.isNotEmpty() && confirm != password,
                        imeAction = ImeAction.Done,
                        onImeAction = { submit() },
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "3 à 32 caractères (lettres, chiffres, _ . -) · mot de passe de 6 caractères minimum. " +
                            "Tes lignes sont utilisables tout de suite ; un administrateur validera ensuite ton compte.",
                        color = StColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            Spacer(Modifier.height(20.dp))

            // The banner receives the nullable error directly, so it decides for itself what to
            // render when the error is null.
            ErrorBanner(state.error)
            // The info text shows only when info is non-null and there is no error. If both are
            // set, only the error appears. The empty-string fallback keeps the Text valid while
            // the exit animation runs after info has turned null.
            AnimatedVisibility(visible = state.info?.let { true } == true && state.error == null) {
                Text(
                    state.info ?: "",
                    color = StColors.orange,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
            }

            Spacer(Modifier.height(12.dp))
            // The button is enabled when the username is not blank, the password is not empty and,
            // in Register, the confirmation is not empty. A username of only spaces keeps it
            // disabled. Whether the two passwords match is not checked here.
            PrimaryButton(
                text = if (tab == AuthTab.Login) "Se connecter" else "Créer mon compte",
                onClick = submit,
                enabled = username.isNotBlank() && password.isNotEmpty() &&
                    (tab == AuthTab.Login || confirm.isNotEmpty()),
                busy = state.busy,
            )

            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * A pill-shaped two-way switch with an accent indicator that slides under the selected label.
 */
@Composable
private fun SegmentedTabs(
    selected: AuthTab,
    onSelect: (AuthTab) -> Unit,
) {
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(StShapes.pill)
            .background(StColors.surface)
            .border(1.dp, StColors.border, StShapes.pill)
            .padding(4.dp),
    ) {
        // Because padding comes last in the modifier chain, maxWidth is the inner width. A
        // 328dp-wide control gives 320dp inside, so half is 160dp. The offset is 0 for Login and
        // half for any other tab, which lines up with the labels only when Login is the first
        // entry.
        val half = maxWidth / 2
        // The indicator's x offset animates over 320 ms, so switching tabs slides it across
        // instead of making it jump.
        val indicatorOffset by animateDpAsState(
            targetValue = if (selected == AuthTab.Login) 0.dp else half,
            animationSpec = tween(320, easing = FastOutSlowInEasing),
            label = "tabIndicator",
        )
        // The indicator is drawn before the Row, so it sits behind the labels.
        Box(
            Modifier
                .offset(x = indicatorOffset)
                .width(half)
                .fillMaxHeight()
                .clip(StShapes.pill)
                .background(StColors.accent),
        )
        Row(
            Modifier.fillMaxSize().selectableGroup(),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // Every entry gets an equal-weight cell. Its text color animates between the on-accent
            // color and the secondary color as the selection changes.
            AuthTab.entries.forEach { tab ->
                val isSelected = tab == selected
                val textColor by animateColorAsState(
                    if (isSelected) StColors.onAccent else StColors.textSecondary,
                    tween(250), label = "tabText",
                )
                // selectable with Role.Tab, inside the selectableGroup, exposes the cells to
                // accessibility services as tabs. A null indication removes the ripple, leaving
                // the sliding indicator as the only visual feedback.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(StShapes.pill)
                        .selectable(
                            selected = isSelected,
                            onClick = { onSelect(tab) },
                            role = Role.Tab,
                            indication = null,
                            interactionSource = remember { MutableInteractionSource() },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Login is labelled "Connexion", and every other entry gets "Inscription".
                    Text(
                        if (tab == AuthTab.Login) "Connexion" else "Inscription",
                        color = textColor,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}
