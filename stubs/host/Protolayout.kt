// Stand-in for androidx.wear.protolayout (not served, excluded from the build): the two types the
// complications library names in its method signatures. Robolectric instruments that library's
// android.support.wearable classes, which loads every signature type; the app never makes
// dynamic values, so these are never used.
package androidx.wear.protolayout.expression

class DynamicBuilders {
    interface DynamicString
    interface DynamicFloat
}
