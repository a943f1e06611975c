/*
 * Two drive modes, each holding a fixed integer code: DRIVE is 1 and ROUTE is 2.
 */
package com.garlerix.driver.ui.enums;

public enum DriveModeType {

    DRIVE(1),
    ROUTE(2);


    private int type;

    DriveModeType(int type){
        this.type=type;
    }

    public int getType()
    {
        return type;
    }
}
