/*
 * Gives a LocaleHolder value semantics based on the BCP 47 language tag of its locale. Equality,
 * hash code and string form all use toLanguageTag(), so two wrappers are equal exactly when their
 * tags are.
 */
package locale

class LocaleWrapper(@JvmField val wrapper: LocaleHolder) {
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }

        if (other !is LocaleWrapper) {
            return false
        }

        if (this === other) {
            return true
        }

        return wrapper.locale.toLanguageTag() == other.wrapper.locale.toLanguageTag()
    }

    override fun hashCode(): Int {
        return wrapper.locale.toLanguageTag().hashCode()
    }


    override fun toString(): String {
        return wrapper.locale.toLanguageTag()
    }
}
