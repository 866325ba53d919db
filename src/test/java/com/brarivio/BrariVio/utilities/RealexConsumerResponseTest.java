package com.brarivio.BrariVio.utilities;

import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class RealexConsumerResponseTest {

    @Test
    public void hostedPageAnswerIsReadFromItsKeys() {
        RealexConsumerResponse response = new Gson().fromJson(
                "{\"RESULT\":\"00\",\"AUTHCODE\":\"12345\",\"AMOUNT\":\"2500\",\"MESSAGE\":\"Successful\"}",
                RealexConsumerResponse.class);

        String text = response.toString();
        assertTrue(text, text.contains("[result = 00]"));
        assertTrue(text, text.contains("[authcode = 12345]"));
        assertTrue(text, text.contains("[amount = 2500]"));
        assertTrue(text, text.contains("[orderId = null]"));
    }
}
