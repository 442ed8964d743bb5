// Stand-in for Firebase Authentication (not served here): a signed-in user; none is ever made here.
package com.google.firebase.auth;

public abstract class FirebaseUser {
}
