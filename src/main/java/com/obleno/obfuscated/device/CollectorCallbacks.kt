package com.obleno.obfuscated.device

/** Completion callbacks whose result nobody acts on: the profile collection, a self-declared upload, the seeded location. */
object ProfileCollectionCallback : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {}
}

object NoOpCallback : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {}
}

object LocationCallbackDefault : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {}
}
