package app.prompt;

/**
 * A prompt that closes itself once its work is done or, when asked for, once
 * its time is up (see TimeoutTask).
 */
public interface Dismissable {
}
