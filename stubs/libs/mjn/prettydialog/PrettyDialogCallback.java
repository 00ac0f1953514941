package libs.mjn.prettydialog;

/**
 * Stand-in for PrettyDialog's button callback.
 */
public interface PrettyDialogCallback {

    void onClick();
}
