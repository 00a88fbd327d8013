/*
 * A Runnable that passes opening the install-source settings screen to the controller, so the step
 * can be posted to a handler or executor.
 */
package unnamed;

/** Opens the settings screen where the user allows installs from this app (kind 0). */
public final class PermissionPrompt implements Runnable {
    private final int kind;
    private final UpdateController controller;

    public PermissionPrompt(int kind, UpdateController controller) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.openInstallSourceSettings();
    }
}
