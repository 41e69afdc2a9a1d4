/*
 * The drawer item that shows the device identifier.
 */
package com.callebex.redirector2;

import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;

public class CustomSecondaryDrawerItem extends SecondaryDrawerItem {
}
