package com.zentetix.deascanner.controllers;

/**
 * The app's login screen, which takes the place of the core one for "LoginViewController". The
 * screen itself comes with the login issue.
 */
public class LoginViewActivityNew extends com.zentetix.miacore.core.LoginViewActivityNew {
}
