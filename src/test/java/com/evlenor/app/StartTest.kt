package com.evlenor.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnSignInAndChecksTheIdentifierLocally() {
        rule.onNodeWithText("Вход").assertExists()
        rule.onNodeWithText("Войти").performClick()
        rule.onNodeWithText("Введите корректный email или телефон").assertExists()
    }
}
