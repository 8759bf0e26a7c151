// Stand-in for the Access Manager SDK: the id of a session; toString gives its text form.
package com.meltatra.sso;

public interface SSOTokenID {
}
