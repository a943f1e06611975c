/*
 * Holds one UserJSON in a static field that init replaces and getUser returns, null before init.
 */
package com.garlerix.driver.ui.util;

import com.garlerix.shared.api.json.UserJSON;

public class UserUtil {

    private static UserJSON user;


    public static void init(UserJSON inUser) {
        user = inUser;
    }

    public static UserJSON getUser() {
        return user;
    }

}
