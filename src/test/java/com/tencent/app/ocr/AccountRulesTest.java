/*
 * Checks two account rules directly on AppSettings and PhoneValidator, without screens. A fresh
 * app has no VIP. vipWith stores a package holding only an expiry and reads isVip back, so the
 * expiry alone decides the answer: one minute past, one minute ahead, or -1.
 */
package com.tencent.app.ocr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.tencent.app.ocr.model.UserPackage;

import org.junit.Test;

import app.scanner.common.core.util.AppSettings;
import app.scanner.common.core.util.PhoneValidator;

/** The rules of issue 3 that no job test reaches: VIP expiry and phone numbers. */
public class AccountRulesTest extends AppTest {

    @Test
    public void vipNeedsPermanentOrUnexpiredPackage() {
        assertFalse(AppSettings.isVip());
        // Seconds, matching the expiry unit; a 60 s margin either side keeps both cases clear of
        // clock drift during the run.
        long now = System.currentTimeMillis() / 1000;
        assertFalse(vipWith(now - 60));
        assertTrue(vipWith(now + 60));
        assertTrue(vipWith(-1));
    }

    @Test
    public void phoneValidatorAcceptsOnlyMainlandMobiles() {
        for (String ok : new String[]{"13800138000", "19912345678"}) {
            assertTrue(ok, PhoneValidator.isValid(ok));
        }
        // The rejected cases are null, empty, a second digit of 2, a first digit of 2, ten digits,
        // twelve digits and a trailing letter.
        for (String bad : new String[]{null, "", "12800138000", "23800138000", "1380013800", "138001380001", "1380013800a"}) {
            assertFalse(bad, PhoneValidator.isValid(bad));
        }
    }

    private static boolean vipWith(long expiresTime) {
        // Built through Gson so the private expiresTime is set without a setter.
        AppSettings.saveUserPackage(new Gson().fromJson("{\"expiresTime\":" + expiresTime + "}", UserPackage.class));
        return AppSettings.isVip();
    }
}
