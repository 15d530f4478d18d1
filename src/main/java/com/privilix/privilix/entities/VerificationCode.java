package com.privilix.privilix.entities;

import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Annotation;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Reply to sending the phone number: how many seconds to wait before a new SMS code may be asked.
 */
public class VerificationCode {

    @SerializedName(value = "sms_timeout", alternate = {"smsTimeout"})
    private float smsTimeout;
    private Errors errors;

    public float getSmsTimeout() {
        return smsTimeout;
    }

    public void setSmsTimeout(float smsTimeout) {
        this.smsTimeout = smsTimeout;
    }

    /**
     * Reads a failed reply's body with the Retrofit's converter. The timeout is the top-level
     * sms_timeout, else the number after "timeout:" in errors.verification_code (the last such
     * entry wins). Returns null when the body holds neither or cannot be read.
     */
    public static VerificationCode parseVerificationCodeError(Retrofit retrofit, Response<?> response) {
        ResponseBody body = response.errorBody();
        if (body == null) return null;
        try {
            Converter<ResponseBody, VerificationCode> converter =
                    retrofit.responseBodyConverter(VerificationCode.class, new Annotation[0]);
            VerificationCode code = converter.convert(body);
            if (code == null) return null;
            if (code.smsTimeout <= 0 && code.errors != null && code.errors.verificationCode != null) {
                for (String error : code.errors.verificationCode) {
                    int start = error == null ? -1 : error.indexOf("timeout:");
                    if (start >= 0) {
                        try {
                            code.smsTimeout = Float.parseFloat(error.substring(start + "timeout:".length()).trim());
                        } catch (NumberFormatException ignored) {
                            // not a number after "timeout:"; the entry is skipped
                        }
                    }
                }
            }
            return code.smsTimeout > 0 ? code : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static class Errors {
        @SerializedName("verification_code")
        private List<String> verificationCode;
    }
}
