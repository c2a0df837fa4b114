package actionmode

import android.content.Context
import android.view.ActionMode
import android.view.MenuInflater
import android.view.View
import menu.CompatMenu
import menu.MenuWrapper

/** An action mode of the compat toolkit. */
interface CompatActionMode {
    var title: CharSequence?
    var subtitle: CharSequence?
    var customView: View?
    val menu: CompatMenu
    val menuInflater: MenuInflater

    fun invalidate()

    fun finish()
}

/** A platform ActionMode that forwards to a compat one. */
class ActionModeWrapper(private val context: Context, @JvmField val compatMode: CompatActionMode) : ActionMode() {
    override fun setTitle(title: CharSequence?) { compatMode.title = title }

    override fun setTitle(resId: Int) { compatMode.title = context.getString(resId) }

    override fun setSubtitle(subtitle: CharSequence?) { compatMode.subtitle = subtitle }

    override fun setSubtitle(resId: Int) { compatMode.subtitle = context.getString(resId) }

    override fun setCustomView(view: View?) { compatMode.customView = view }

    override fun invalidate() = compatMode.invalidate()

    override fun finish() = compatMode.finish()

    override fun getMenu() = MenuWrapper(context, compatMode.menu)

    override fun getTitle() = compatMode.title

    override fun getSubtitle() = compatMode.subtitle

    override fun getCustomView() = compatMode.customView

    override fun getMenuInflater() = compatMode.menuInflater
}
