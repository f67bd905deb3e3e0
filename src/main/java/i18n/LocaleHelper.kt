package i18n

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList

import java.util.Locale

/**
 * The app language the module stores (preferences "studytrack_locale", key "appLanguage", a
 * BCP-47 tag; empty means the system language), applied to widget and service text.
 */
object LocaleHelper {
    private fun storedTag(context: Context): String =
        context.getSharedPreferences("studytrack_locale", Context.MODE_PRIVATE).getString("appLanguage", "") ?: ""

    /** The stored language, else the context's own locale. */
    fun currentLocale(context: Context): Locale {
        val tag = storedTag(context)
        if (tag.isNotEmpty()) return Locale.forLanguageTag(tag)
        return context.resources.configuration.locales[0]
    }

    /** A context whose resources use the stored language, or [context] itself when none is set. */
    fun localizedContext(context: Context): Context {
        val tag = storedTag(context)
        if (tag.isEmpty()) return context
        val config = Configuration(context.resources.configuration)
        config.setLocales(LocaleList.forLanguageTags(tag))
        return context.createConfigurationContext(config)
    }

    /** [resId] in the stored language, formatted with [args] when given. */
    fun getString(context: Context, resId: Int, vararg args: Any): String {
        val res = localizedContext(context)
        return if (args.isEmpty()) res.getString(resId) else res.getString(resId, *args)
    }
}
