package com.alvidex.gateway.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

import com.alvidex.gateway.ui.theme.StColors
import com.alvidex.gateway.ui.theme.StShapes

/** Champ de saisie d'une ligne ; [onImeAction] répond à l'action du clavier. */
@Composable
fun StTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    isPassword: Boolean = false,
    enabled: Boolean = true,
    isError: Boolean = false,
    imeAction: ImeAction = ImeAction.Default,
    onImeAction: () -> Unit = {},
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        isError = isError,
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text,
            imeAction = imeAction,
        ),
        keyboardActions = KeyboardActions(onAny = { onImeAction() }),
        shape = StShapes.control,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = StColors.text,
            unfocusedTextColor = StColors.text,
            disabledTextColor = StColors.textSecondary,
            focusedBorderColor = StColors.accent,
            unfocusedBorderColor = StColors.border,
            focusedLabelColor = StColors.text,
            unfocusedLabelColor = StColors.textSecondary,
            cursorColor = StColors.accent,
            errorBorderColor = StColors.red,
            errorLabelColor = StColors.red,
        ),
    )
}

/** Interrupteur aux couleurs de l'app ; sans [onCheckedChange], il ne fait qu'afficher. */
@Composable
fun StSwitch(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?) {
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = StColors.text,
            checkedTrackColor = StColors.green,
            checkedBorderColor = StColors.green,
            uncheckedThumbColor = StColors.textSecondary,
            uncheckedTrackColor = StColors.surfaceHigh,
            uncheckedBorderColor = StColors.border,
        ),
    )
}
