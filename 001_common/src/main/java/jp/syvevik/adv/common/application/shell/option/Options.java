/*
 * Factory of command options: create wraps the four values in a private option type that can be
 * serialized, so callers see only the Option interface.
 */
package jp.syvevik.adv.common.application.shell.option;

import java.io.Serializable;

import jp.syvevik.adv.common.application.shell.Option;

/**
 * Creates command options; the name is the short option given on the command line (-name).
 */
public final class Options {

    private Options() {
    }

    /**
     * No argument is checked here, so a null name or description is stored as given.
     */
    public static Option create(String name, String description, boolean hasArg, boolean required) {
        return new DefaultOption(name, description, hasArg, required);
    }

    /**
     * All fields are final and set once in the constructor, so an option cannot change after
     * creation and can be handed between threads as it is.
     */
    private static class DefaultOption implements Option, Serializable {
        private static final long serialVersionUID = 1L;

        private final String name;
        private final String description;
        private final boolean hasArg;
        private final boolean required;

        DefaultOption(String name, String description, boolean hasArg, boolean required) {
            this.name = name;
            this.description = description;
            this.hasArg = hasArg;
            this.required = required;
        }

        public boolean hasArg() {
            return hasArg;
        }

        public boolean isRequired() {
            return required;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }
}
