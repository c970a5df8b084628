/*
 * Reuses LoginActivity unchanged under a class in this package.
 */
package com.evdeto.sahut;

import com.evdeto.whitelabel.LoginActivity;

public class MainActivity extends LoginActivity {}
