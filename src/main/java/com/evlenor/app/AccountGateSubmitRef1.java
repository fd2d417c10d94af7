/*
 * Wraps a call to AccountGateScreenKt.AccountGateScreen$submit as a no-argument Kotlin function
 * object, so it can be handed to code expecting a Function0 and run later. The constructor
 * captures a flag, a RegistrationStage, a FocusManager, three callbacks and seven MutableState
 * holders, and invoke passes them back in that order. The holders are shared with their creator,
 * so submit reads and writes their values at call time, while busy and registrationStage stay as
 * they were at construction.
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
final class AccountGateSubmitRef1 extends FunctionReferenceImpl implements Function0 {
    /**
     * Copied when the reference is built, so an existing instance keeps the old flag; a fresh
     * reference is needed to see a new busy value.
     */
    final boolean busy;
    final RegistrationStage registrationStage;
    final FocusManager focus;
    final Function4<? super AuthAction, ? super String, ? super String, ? super String, Unit> onSubmit;
    final Function2<? super String, ? super String, Unit> onStartRegistration;
    final Function1<? super String, Unit> onCompleteRegistration;
    final MutableState<AuthMode> modeState;
    final MutableState<String> otpState;
    final MutableState<String> emailOrIdentifierState;
    final MutableState<String> passwordState;
    final MutableState<String> repeatPasswordState;
    final MutableState<String> activationCodeState;
    final MutableState<AuthValidationError> localErrorState;

    AccountGateSubmitRef1(boolean busy, RegistrationStage registrationStage, FocusManager focus,
            Function4<? super AuthAction, ? super String, ? super String, ? super String, Unit> onSubmit,
            Function2<? super String, ? super String, Unit> onStartRegistration,
            Function1<? super String, Unit> onCompleteRegistration,
            MutableState<AuthMode> modeState, MutableState<String> otpState,
            MutableState<String> emailOrIdentifierState, MutableState<String> passwordState,
            MutableState<String> repeatPasswordState, MutableState<String> activationCodeState,
            MutableState<AuthValidationError> localErrorState) {
        // Arity 0 matches Function0, and the name and JVM signature identify the submit target for
        // Kotlin reflection; the signature also fixes the parameter order that invoke must follow.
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
        // Seven of these arguments have the erased type MutableState, so swapping two still
        // compiles but routes values into the wrong holders; keep this order aligned with the
        // signature string.
        AccountGateScreenKt.AccountGateScreen$submit(busy, registrationStage, focus, onSubmit, onStartRegistration,
                onCompleteRegistration, modeState, otpState, emailOrIdentifierState, passwordState,
                repeatPasswordState, activationCodeState, localErrorState);
        // Function0.invoke must return an object, so the Unit singleton is returned.
        return Unit.INSTANCE;
    }
}
