package com.zentetix.deascanner.controllers;

/**
 * The app's login screen, which takes the place of the core one for "LoginViewController"; it
 * logs in as the core screen does.
 */
public class LoginViewActivityNew extends com.zentetix.miacore.core.LoginViewActivityNew {
}
