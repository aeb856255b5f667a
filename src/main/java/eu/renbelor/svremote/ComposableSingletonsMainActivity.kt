package eu.renbelor.svremote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared, state-free composable lambdas for the fixed labels used by MainActivity.
internal object ComposableSingletonsMainActivity {

    /**
     * Each label is built once as an object property, so every composition reuses the same lambda
     * instance. The integer key identifies that lambda to the Compose runtime and must stay
     * distinct across entries. tracked = false fits only because the body captures nothing and
     * reads no state, so nothing could trigger recomposition.
     */
    val deviceName: @Composable (() -> Unit) = composableLambdaInstance(
        key = -344053094,
        tracked = false
    ) @Composable {
        Text(text = "Device name")
    } as @Composable (() -> Unit)

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, which lay out their
     * children in a Row. Entries without a receiver fit plain composable slots instead. The
     * receiver entries are plain composable functions: a composableLambdaInstance cast to a
     * receiver type fails Kotlin's arity check when first used.
     */
    val register: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
        Text(text = "Register")
    }

    val showPairingCode: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
        Text(text = "Show pairing code")
    }

    val refresh: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
        Text(text = "Refresh")
    }

    val availableForSupport: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
        Text(text = "Available for support")
    }

    val stopAvailability: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
        Text(text = "Stop availability")
    }

    /**
     * The label itself tells the user that this field takes the one-time code rather than the
     * device identifier.
     */
    val eightDigitCode: @Composable (() -> Unit) = composableLambdaInstance(
        key = -987187457,
        tracked = false
    ) @Composable {
        Text(text = "8-digit one-time code (not device ID)")
    } as @Composable (() -> Unit)

    val pair: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
        Text(text = "Pair")
    }

    /**
     * This shows the same "Stop" text as stopSession but is its own instance. Two entries with
     * equal text are still two distinct lambdas to the runtime.
     */
    val stopRemote: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
        Text(text = "Stop")
    }

    val newFolderUnderSelected: @Composable (() -> Unit) = composableLambdaInstance(
        key = 304539676,
        tracked = false
    ) @Composable {
        Text(text = "New folder under selected folder")
    } as @Composable (() -> Unit)

    val createFolder: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
        Text(text = "Create folder")
    }

    val localAlias: @Composable (() -> Unit) = composableLambdaInstance(
        key = -1362995222,
        tracked = false
    ) @Composable {
        Text(text = "Local alias")
    } as @Composable (() -> Unit)

    val moveToRoot: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
        Text(text = "Move to root")
    }

    val moveToSelectedFolder: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
        Text(text = "Move to selected folder")
    }

    val terms: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
        Text(text = "Terms")
    }

    val privacy: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
        Text(text = "Privacy")
    }

    val security: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
        Text(text = "Security")
    }

    val support: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
        Text(text = "Support")
    }

    /**
     * This shares its text with stopRemote but is a separate instance, so each call site refers to
     * its own lambda.
     */
    val stopSession: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
        Text(text = "Stop")
    }

    val previous: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
        Text(text = "Previous")
    }

    val next: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
        Text(text = "Next")
    }

    val remoteText: @Composable (() -> Unit) = composableLambdaInstance(
        key = -1101834480,
        tracked = false
    ) @Composable {
        Text(text = "Remote text")
    } as @Composable (() -> Unit)

    val type: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
        Text(text = "Type")
    }

    val enter: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
        Text(text = "Enter")
    }

    val backspace: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
        Text(text = "Backspace")
    }

    val b2bTermsEula: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
        Text(text = "B2B Terms / EULA")
    }

    /**
     * This shows the same "Privacy" text as privacy but is a separate instance, used alongside
     * b2bTermsEula and acceptAndContinue.
     */
    val privacyEula: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
        Text(text = "Privacy")
    }

    val acceptAndContinue: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
        Text(text = "Accept and continue")
    }
}
