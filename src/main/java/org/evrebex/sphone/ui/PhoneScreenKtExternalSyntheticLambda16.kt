package org.evrebex.sphone.ui

import androidx.compose.runtime.Composer
import org.evrebex.sphone.PhoneUi

// Forwards the captured arguments together with the composer and its flags to PhoneScreenKt.
public class PhoneScreenKtExternalSyntheticLambda16(val ui: PhoneUi, val action1: () -> Unit, val handler1: (Boolean) -> Unit, val action2: () -> Unit, val action3: () -> Unit, val handler2: (Boolean) -> Unit, val action4: () -> Unit, val action5: () -> Unit, val handler3: (Int) -> Unit, val handler4: (Int) -> Unit, val handler5: (String) -> Unit, val handler6: (Long) -> Unit, val handler7: (String) -> Unit, val handler8: (Int) -> Unit, val handler9: (Int) -> Unit, val handler10: (Int) -> Unit, val action6: () -> Unit, val action7: () -> Unit, val handler11: (Int) -> Unit, val handler12: (Int) -> Unit, val handler13: (Long) -> Unit, val handler14: (Long) -> Unit, val action8: () -> Unit, val action9: () -> Unit, val changed: Int, val changed1: Int, val defaults: Int) : Function2<Any?, Any?, Any?> {
    /**
     * Both parameters are Any? to fit Function2. The casts below throw on null or on any value
     * that is not a Composer or an Int, so the target never runs with bad input.
     */
    override fun invoke(composer: Any?, flags: Any?): Any? {
        // Arguments are matched by position only. handler3 and handler4 are both (Int) -> Unit, so
        // swapping them still compiles but wires up the wrong callback. changed, changed1 and
        // defaults are fixed per instance.
        return PhoneScreenKt.`$r8$lambda$lIBrMLZgy34FiUVSE2A6yXmL854`(this.ui, this.action1, this.handler1, this.action2, this.action3, this.handler2, this.action4, this.action5, this.handler3, this.handler4, this.handler5, this.handler6, this.handler7, this.handler8, this.handler9, this.handler10, this.action6, this.action7, this.handler11, this.handler12, this.handler13, this.handler14, this.action8, this.action9, this.changed, this.changed1, this.defaults, composer as Composer, flags as Int)
    }
}
