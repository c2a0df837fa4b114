/*
 * Wraps compat menus and items as platform Menu and MenuItem, forwarding each interface call to
 * the wrapped object.
 */
package menu

import android.content.Context
import android.view.Menu
import android.view.MenuItem
import menuitems.CompatMenuItem

/** A menu of the compat toolkit. */
interface CompatMenu : Menu

class MenuWrapper(private val context: Context, private val menu: CompatMenu) : Menu by menu

class MenuItemWrapper(private val context: Context, private val item: CompatMenuItem) : MenuItem by item
