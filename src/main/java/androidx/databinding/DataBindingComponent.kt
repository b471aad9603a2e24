package androidx.databinding

/** The binding-adapter component (normally generated); this app's bindings use no adapters. */
interface DataBindingComponent
