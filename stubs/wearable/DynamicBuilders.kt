// Stand-in for androidx.wear.protolayout:protolayout-expression (a dependency of the complication
// data library, not served here): only the two types that the android.support.wearable.complications
// classes name in their signatures, which Robolectric loads when it initialises those classes.
// VOLT's complications carry plain texts and images, so no dynamic value is ever made.
package androidx.wear.protolayout.expression

class DynamicBuilders {
    interface DynamicString
    interface DynamicFloat
}
