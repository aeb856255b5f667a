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
     * children in a Row. Entries without a receiver fit plain composable slots instead.
     */
    val register: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = 593054448,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "Register")
        }
    ) as @Composable (RowScope.() -> Unit)

    val showPairingCode: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = 189220738,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "Show pairing code")
        }
    ) as @Composable (RowScope.() -> Unit)

    val refresh: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = 31526404,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "Refresh")
        }
    ) as @Composable (RowScope.() -> Unit)

    val availableForSupport: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = -1445571591,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "Available for support")
        }
    ) as @Composable (RowScope.() -> Unit)

    val stopAvailability: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = 1628996091,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "Stop availability")
        }
    ) as @Composable (RowScope.() -> Unit)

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

    val pair: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = -1630917931,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "Pair")
        }
    ) as @Composable (RowScope.() -> Unit)

    /**
     * This shows the same "Stop" text as stopSession but is its own instance with its own key. Two
     * entries with equal text are still two distinct lambdas to the runtime.
     */
    val stopRemote: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = 370230303,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "Stop")
        }
    ) as @Composable (RowScope.() -> Unit)

    val newFolderUnderSelected: @Composable (() -> Unit) = composableLambdaInstance(
        key = 304539676,
        tracked = false
    ) @Composable {
        Text(text = "New folder under selected folder")
    } as @Composable (() -> Unit)

    val createFolder: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = 1241647218,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "Create folder")
        }
    ) as @Composable (RowScope.() -> Unit)

    val localAlias: @Composable (() -> Unit) = composableLambdaInstance(
        key = -1362995222,
        tracked = false
    ) @Composable {
        Text(text = "Local alias")
    } as @Composable (() -> Unit)

    val moveToRoot: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = 783968038,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "Move to root")
        }
    ) as @Composable (RowScope.() -> Unit)

    val moveToSelectedFolder: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = 2129486756,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "Move to selected folder")
        }
    ) as @Composable (RowScope.() -> Unit)

    val terms: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = 555196412,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "Terms")
        }
    ) as @Composable (RowScope.() -> Unit)

    val privacy: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = -1064135949,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "Privacy")
        }
    ) as @Composable (RowScope.() -> Unit)

    val security: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = 399502068,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "Security")
        }
    ) as @Composable (RowScope.() -> Unit)

    val support: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = 1863140085,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "Support")
        }
    ) as @Composable (RowScope.() -> Unit)

    /**
     * This shares its text with stopRemote but keeps a separate key, so each call site refers to
     * its own lambda.
     */
    val stopSession: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = -858474187,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "Stop")
        }
    ) as @Composable (RowScope.() -> Unit)

    val previous: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = -2142483108,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "Previous")
        }
    ) as @Composable (RowScope.() -> Unit)

    val next: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = -1378369083,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "Next")
        }
    ) as @Composable (RowScope.() -> Unit)

    val remoteText: @Composable (() -> Unit) = composableLambdaInstance(
        key = -1101834480,
        tracked = false
    ) @Composable {
        Text(text = "Remote text")
    } as @Composable (() -> Unit)

    val type: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = 1004570490,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "Type")
        }
    ) as @Composable (RowScope.() -> Unit)

    val enter: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = 751195873,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "Enter")
        }
    ) as @Composable (RowScope.() -> Unit)

    val backspace: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = -614589430,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "Backspace")
        }
    ) as @Composable (RowScope.() -> Unit)

    val b2bTermsEula: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = 464320134,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "B2B Terms / EULA")
        }
    ) as @Composable (RowScope.() -> Unit)

    /**
     * This shows the same "Privacy" text as privacy but is a separate instance with a distinct
     * key, used alongside b2bTermsEula and acceptAndContinue.
     */
    val privacyEula: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = 1620439535,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "Privacy")
        }
    ) as @Composable (RowScope.() -> Unit)

    val acceptAndContinue: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = -944356052,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "Accept and continue")
        }
    ) as @Composable (RowScope.() -> Unit)
}
