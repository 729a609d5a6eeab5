/*
 * Empty base for preference screens; subclasses still implement onCreatePreferences.
 */
package miveren.hlibs.android.activity

import androidx.preference.PreferenceFragmentCompat

abstract class HPreferenceFragment : PreferenceFragmentCompat()
