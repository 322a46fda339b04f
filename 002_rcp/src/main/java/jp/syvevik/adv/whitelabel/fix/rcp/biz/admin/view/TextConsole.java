/*
 * Adapts an SWT Text widget into an AbstractConsole: output is appended to the widget, and each
 * line the user ends with Enter goes onto a blocking queue that readLine takes from. Every widget
 * change made by console methods runs through the display's asyncExec and is skipped once the
 * widget is disposed, so callers on any thread return without waiting. doStart attaches the key
 * listener; doStop detaches it, makes the text read-only and appends a closing note. The key
 * listener confines editing to the last line, which holds the prompt and the command being typed.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.view;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.syvevik.adv.common.application.shell.console.AbstractConsole;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextConsole extends AbstractConsole {

    private static final Logger LOGGER = LoggerFactory.getLogger(TextConsole.class);

    private char prompt;

    private final Text text;
    private final KeyListener keyListener;
    /**
     * Unbounded queue of entered commands; readLine blocks until onEnter puts one.
     */
    private final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

    public TextConsole(final Text text) {
        this.text = text;
        this.prompt = '>';
        this.keyListener = new KeyListenerImpl();
    }

    protected void doStart() throws Exception {
        text.getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (!text.isDisposed()) {
                    text.addKeyListener(keyListener);
                }
            }
        });
    }

    protected void doStop(final long timeout) throws Exception {
        text.getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (!text.isDisposed()) {
                    text.append("shell closed");
                    text.setEditable(false);
                    text.removeKeyListener(keyListener);
                }
            }
        });
    }

    public char getPrompt() {
        return prompt;
    }

    public void setPrompt(final char prompt) {
        this.prompt = prompt;
    }

    public String readLine() throws Exception {
        // Blocks the calling thread; since the queue is filled from the key listener on the UI
        // thread, calling this on the UI thread would wait forever.
        return queue.take();
    }

    public String readLine(final String prompt) throws Exception {
        // The prompt argument is unused; the stored prompt character is written on a line of its
        // own, ended by the widget's line delimiter, as the Enter handler expects.
        append(new StringBuilder().append(Text.DELIMITER).append(this.prompt).toString());
        return queue.take();
    }

    public void write(final String message) throws Exception {
        append(message);
    }

    public void writeLine(final String message) throws Exception {
        append(new StringBuilder().append(message).append(Text.DELIMITER).toString());
    }

    private void append(final String message) {
        text.getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (!text.isDisposed()) {
                    text.append(message);
                }
            }
        });
    }

    private class KeyListenerImpl implements KeyListener {
        public void keyPressed(final KeyEvent e) {
            // Off the last line, a key is cancelled unless it only moves the caret or scrolls.
            if (text.getCaretLineNumber() != text.getLineCount() - 1) {
                if (!isNonEditingKeyCode(e.keyCode)) {
                    e.doit = false;
                    return;
                }
            } else {
                text.getCaretLineNumber();
                text.getLineCount();
                // Enter always ends the input line, wherever the caret is on it.
                if (e.character == SWT.CR || e.character == SWT.LF) {
                    text.setSelection(text.getCharCount());
                }
            }
        }

        public void keyReleased(final KeyEvent e) {
            if (text.getCaretLineNumber() != text.getLineCount() - 1) {
                if (!isNonEditingKeyCode(e.keyCode)) {
                    e.doit = false;
                    return;
                }
            } else {
                text.getCaretLineNumber();
                text.getLineCount();
            }
            // Enter is handled on release, after keyPressed has moved the caret to the end of the
            // text.
            if (e.character == SWT.CR || e.character == SWT.LF) {
                onEnter(e);
            }

        }

        // navigation keys are still allowed outside the last (input) line
        private boolean isNonEditingKeyCode(final int keyCode) {
            switch (keyCode) {
                case SWT.ARROW_UP:
                case SWT.ARROW_DOWN:
                case SWT.ARROW_LEFT:
                case SWT.ARROW_RIGHT:
                case SWT.PAGE_UP:
                case SWT.PAGE_DOWN:
                case SWT.HOME:
                case SWT.END:
                    return true;
                default:
                    return false;
            }
        }

        private void onEnter(final KeyEvent e) {
            if (text.getCaretLineNumber() != text.getLineCount() - 1) {
                e.doit = false;
                return;
            }

            try {
                String txt = text.getText();
                String delimiter = text.getLineDelimiter();
                // Searching from before the final delimiter skips the newline Enter just added;
                // for "x\n>ls\n" with delimiter "\n", the search starts at 4, finds 1, and the
                // trimmed rest is ">ls", which becomes "ls" once the prompt is removed.
                int index = txt.lastIndexOf(delimiter, (txt.length() - delimiter.length()) - 1);
                // With no earlier delimiter, index becomes 0 and the substring below starts
                // delimiter-length characters into the text.
                if (index < 0) {
                    index = 0;
                }
                StringBuilder command = new StringBuilder();
                command.append(txt.substring(index + delimiter.length()).trim());
                // At most one leading prompt character is removed, and only when it is there.
                if (command.length() > 0 && command.charAt(0) == prompt) {
                    command.deleteCharAt(0);
                }

                queue.put(command.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
                LOGGER.error("unhandled exception in key listener", ex);
            }
        }

    }
}
