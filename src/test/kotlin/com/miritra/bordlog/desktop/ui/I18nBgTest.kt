/*
 * Checks the Bulgarian table: a plain lookup, and placeholders filled by I18n.f. It also checks
 * that every locale other than German has its own text for two keys. The finally block switches
 * back to German for later tests.
 */
package com.miritra.bordlog.desktop.ui

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class I18nBgTest {
    @Test
    fun bulgarianTableServesTextsAndFillsPlaceholders() {
        I18n.switch("bg")
        try {
            assertEquals("bg", I18n.lang)
            assertEquals("Назад", I18n.t("common_back"))
            assertEquals("Версия 2.1 (42)", I18n.f("set_version", "2.1", 42))
            assertEquals("3 пътувания с име като свободен текст „Иван“", I18n.f("zuo.hinweis", 3, "Иван"))
            // Each remaining locale must return its own text for both keys rather than the German
            // one.
            for (l in I18n.locales - "de") {
                I18n.switch(l)
                assertNotEquals("Schließen", I18n.t("common_close"), l)
                assertNotEquals("Nur ohne GoBD", I18n.t("veh.flt.mg"), l)
            }
        } finally {
            I18n.switch("de")
        }
        assertEquals("Zurück", I18n.t("common_back"))
    }
}
