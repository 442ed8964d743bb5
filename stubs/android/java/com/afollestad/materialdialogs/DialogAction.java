// Stand-in for material-dialogs 0.9.x (built on the old support library, which can't be linked beside AndroidX here).
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE,
    NEGATIVE
}
