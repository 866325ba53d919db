package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.activities.TabsActivity;

import org.junit.Test;

import backend.Backend;

public class AccountSignUpFragmentTest extends AppTest {

    @Test
    public void signUpSignsTheNewAccountIn() {
        TabsActivity tabs = startTabs();

        signUp(tabs, "new.driver@brarivio.example", "More");

        assertNotNull(Backend.account("new.driver@brarivio.example"));
        assertEquals(Backend.account("new.driver@brarivio.example").get("accessToken"), prefs().getString("com.brarivio.BrariVio.KEY_ACCESS_TOKEN", ""));
        assertEquals("new.driver@brarivio.example", prefs().getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", ""));
    }
}
