package menuitems

import android.view.MenuItem

/** A menu item of the compat toolkit. */
interface CompatMenuItem : MenuItem
