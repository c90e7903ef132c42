/*
 * Accepts only eleven digits: a 1, then a digit from 3 to 9, then nine more.
 */
package app.scanner.common.core.util;

/**
 * 手机号校验
 */
public class PhoneValidator {
    public static boolean isValid(String phone) {
        return phone != null && phone.matches("^1[3-9]\\d{9}$");
    }
}
