/*
 * Static helpers that build and show non-cancelable alert dialogs from a title, a message and up
 * to three labelled buttons. A null title or message is left out, a null positive button is
 * replaced by a default "Ok" button, and a null negative or neutral button is not added. Each
 * click handler forwards to the button's listener only when one is set, so a button without a
 * listener just dismisses the dialog. The int-ID overloads resolve resource strings and delegate
 * to the string overloads.
 */
package de.ixbenia.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class ExtendedAlertDialog {

    /**
     * Pairs a button label with an optional click listener.
     */
    public static class Button {

        public final String label;
        public final android.content.DialogInterface.OnClickListener listener;

        public Button(final String label, final DialogInterface.OnClickListener listener) {
            this.label = label;
            this.listener = listener;
        }

        /**
         * Resolves the label string once, when the button is created.
         */
        public Button(final Context context, final int labelId, final DialogInterface.OnClickListener listener) {
            this.label = context.getString(labelId);
            this.listener = listener;
        }

        /**
         * The default button has no listener, so clicking it only dismisses the dialog.
         */
        public static Button createDefault() {
            return new Button("Ok", null);
        }
    }

    /**
     * Holds the dialog last shown by the five-argument string overload; the other overloads do not
     * set it.
     */
    public static android.app.AlertDialog dialog;

    /**
     * Unlike the other string overloads, this one prints and swallows any exception while building
     * or showing, so the caller sees no error; if building fails before create() returns, dialog
     * keeps its previous value.
     */
    public static void alert(final Context context, final String title, final String text,
                             final Button positive, final Button negative) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (title != null) builder.setTitle(title);
            if (text != null) builder.setMessage(text);
            if (positive != null) {
                // The wrapper checks for a null listener, so a Button without one still gives a
                // working positive button.
                builder.setPositiveButton(positive.label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (positive.listener != null) {
                            positive.listener.onClick(dialogInterface, i);
                        }
                    }
                });
            } else {
                final Button button = Button.createDefault();
                builder.setPositiveButton(button.label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (button.listener != null) {
                            button.listener.onClick(dialogInterface, i);
                        }
                    }
                });
            }

            if (negative != null) {
                builder.setNegativeButton(negative.label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (negative.listener != null) {
                            negative.listener.onClick(dialogInterface, i);
                        }
                    }
                });
            }

            // The dialog cannot be dismissed with the back key or an outside tap, so the user must
            // press a button.
            builder.setCancelable(false);

            dialog = builder.create();
            dialog.show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same as the five-argument variant plus an optional custom view, but without exception
     * handling and without storing the dialog.
     */
    public static void alert(final Context context, final String title, final String text,
                             final Button positive, final Button negative, final View extraView) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) builder.setTitle(title);
        if (text != null) builder.setMessage(text);
        if (positive != null) {
            builder.setPositiveButton(positive.label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (positive.listener != null) {
                        positive.listener.onClick(dialogInterface, i);
                    }
                }
            });
        } else {
            final Button button = Button.createDefault();
            builder.setPositiveButton(button.label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (button.listener != null) {
                        button.listener.onClick(dialogInterface, i);
                    }
                }
            });
        }

        if (negative != null) {
            builder.setNegativeButton(negative.label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (negative.listener != null) {
                        negative.listener.onClick(dialogInterface, i);
                    }
                }
            });
        }

        if (extraView != null) {
            builder.setView(extraView);
        }

        builder.setCancelable(false);

        // The AlertDialog returned by create() is discarded; builder.show() creates and shows its
        // own dialog.
        builder.create();
        builder.show();
    }

    /**
     * Adds an optional neutral button; like the view variant, it neither catches exceptions nor
     * stores the dialog.
     */
    public static void alert(final Context context, final String title, final String text,
                             final Button positive, final Button negative, final Button neutral) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) builder.setTitle(title);
        if (text != null) builder.setMessage(text);
        if (positive != null) {
            builder.setPositiveButton(positive.label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (positive.listener != null) {
                        positive.listener.onClick(dialogInterface, i);
                    }
                }
            });
        } else {
            final Button button = Button.createDefault();
            builder.setPositiveButton(button.label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (button.listener != null) {
                        button.listener.onClick(dialogInterface, i);
                    }
                }
            });
        }

        if (negative != null) {
            builder.setNegativeButton(negative.label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (negative.listener != null) {
                        negative.listener.onClick(dialogInterface, i);
                    }
                }
            });
        }

        if (neutral != null) {
            builder.setNeutralButton(neutral.label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (neutral.listener != null) {
                        neutral.listener.onClick(dialogInterface, i);
                    }
                }
            });
        }

        builder.setCancelable(false);

        builder.create();
        builder.show();
    }

    /**
     * A negative ID means no title or message, so titleId -1 leaves the dialog untitled. This
     * calls the five-argument string overload, so failures are caught there.
     */
    public static void alert(final Context context, final int titleId, final int textId,
                             final Button positive, final Button negative) {

        alert(context, titleId >= 0 ? context.getString(titleId) : null,
                textId >= 0 ? context.getString(textId) : null, positive, negative);
    }

    /**
     * Uses the same ID mapping but delegates to the neutral-button variant, which does not catch
     * exceptions.
     */
    public static void alert(final Context context, final int titleId, final int textId,
                             final Button positive, final Button negative, final Button neutral) {

        alert(context, titleId >= 0 ? context.getString(titleId) : null,
                textId >= 0 ? context.getString(textId) : null, positive, negative, neutral);
    }
}
