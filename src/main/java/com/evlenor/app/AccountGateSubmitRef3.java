/*
 * Packages a call to AccountGateScreenKt.AccountGateScreen$submit as a zero-argument function
 * reference. Construction stores the busy flag, a RegistrationStage, a FocusManager, three
 * callbacks and seven MutableState holders in final fields. Each invoke passes all thirteen values
 * to submit unchanged and returns Unit. Because the holders are shared objects, repeated
 * invocations see the latest field contents, while the captured flag and stage remain those given
 * at construction.
 */
package com.evlenor.app;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.focus.FocusManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

// Function reference to the local submit function of AccountGateScreen.
final class AccountGateSubmitRef3 extends FunctionReferenceImpl implements Function0 {
    /**
     * Fixed for the life of this object; callers needing the current busy value must build a new
     * reference.
     */
    final boolean busy;
    final RegistrationStage registrationStage;
    final FocusManager focus;
    final Function4<? super AuthAction, ? super String, ? super String, ? super String, Unit> onSubmit;
    final Function2<? super String, ? super String, Unit> onStartRegistration;
    final Function1<? super String, Unit> onCompleteRegistration;
    /**
     * These seven holders are passed by reference into submit, which is how it can read current
     * input and write back mode or error state.
     */
    final MutableState<AuthMode> modeState;
    final MutableState<String> otpState;
    final MutableState<String> emailOrIdentifierState;
    final MutableState<String> passwordState;
    final MutableState<String> repeatPasswordState;
    final MutableState<String> activationCodeState;
    final MutableState<AuthValidationError> localErrorState;

    AccountGateSubmitRef3(boolean busy, RegistrationStage registrationStage, FocusManager focus,
            Function4<? super AuthAction, ? super String, ? super String, ? super String, Unit> onSubmit,
            Function2<? super String, ? super String, Unit> onStartRegistration,
            Function1<? super String, Unit> onCompleteRegistration,
            MutableState<AuthMode> modeState, MutableState<String> otpState,
            MutableState<String> emailOrIdentifierState, MutableState<String> passwordState,
            MutableState<String> repeatPasswordState, MutableState<String> activationCodeState,
            MutableState<AuthValidationError> localErrorState) {
        // The owner, name and signature describe the target function for reflection, and the
        // signature's parameter list is the order invoke passes the fields.
        super(0, Intrinsics.Kotlin.class, "submit",
                "AccountGateScreen$submit(ZLcom/evlenor/app/RegistrationStage;Landroidx/compose/ui/focus/FocusManager;Lkotlin/jvm/functions/Function4;Lkotlin/jvm/functions/Function2;Lkotlin/jvm/functions/Function1;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;)V",
                0);
        this.busy = busy;
        this.registrationStage = registrationStage;
        this.focus = focus;
        this.onSubmit = onSubmit;
        this.onStartRegistration = onStartRegistration;
        this.onCompleteRegistration = onCompleteRegistration;
        this.modeState = modeState;
        this.otpState = otpState;
        this.emailOrIdentifierState = emailOrIdentifierState;
        this.passwordState = passwordState;
        this.repeatPasswordState = repeatPasswordState;
        this.activationCodeState = activationCodeState;
        this.localErrorState = localErrorState;
    }

    @Override
    public Unit invoke() {
        // Because the MutableState parameters are indistinguishable by type, only this argument
        // order keeps each holder bound to its matching submit parameter.
        AccountGateScreenKt.AccountGateScreen$submit(busy, registrationStage, focus, onSubmit, onStartRegistration,
                onCompleteRegistration, modeState, otpState, emailOrIdentifierState, passwordState,
                repeatPasswordState, activationCodeState, localErrorState);
        // Function0 returns a value, so Unit.INSTANCE is returned.
        return Unit.INSTANCE;
    }
}
