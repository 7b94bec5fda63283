package com.evrinex.site.controller;

public class PasswordChangeInfoHolder {
    String emailAddress = null;
    String userName = null;
}
