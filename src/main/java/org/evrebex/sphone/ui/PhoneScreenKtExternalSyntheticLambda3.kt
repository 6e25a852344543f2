package org.evrebex.sphone.ui

import androidx.compose.runtime.Composer
import org.evrebex.sphone.PhoneUi

// Forwards the captured arguments together with the composer and its flags to PhoneScreenKt.
public class PhoneScreenKtExternalSyntheticLambda3(val paint: Paint, val ui: PhoneUi, val handler1: (String) -> Unit, val action1: () -> Unit, val action2: () -> Unit, val handler2: (Boolean) -> Unit, val handler3: (Boolean) -> Unit, val handler4: (Int) -> Unit, val action3: () -> Unit, val action4: () -> Unit, val action5: () -> Unit, val action6: () -> Unit, val action7: () -> Unit, val changed: Int, val defaults: Int) : Function2<Any?, Any?, Any?> {
    /**
     * Both parameters are Any? to fit Function2. Null or a wrong type fails at the cast below.
     */
    override fun invoke(composer: Any?, flags: Any?): Any? {
        // paint leads here, unlike the other forwarders. handler2 and handler3 share (Boolean) ->
        // Unit, so swapping them compiles but misroutes.
        return PhoneScreenKt.`$r8$lambda$0fsxKghG9CXBTockT5iUJ92TX8o`(this.paint, this.ui, this.handler1, this.action1, this.action2, this.handler2, this.handler3, this.handler4, this.action3, this.action4, this.action5, this.action6, this.action7, this.changed, this.defaults, composer as Composer, flags as Int)
    }
}
