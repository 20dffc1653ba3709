/*
 * Unchecked wrapper that keeps the RetrofitError as its cause and reuses its message.
 */
package retrofit;

/**
 * The failure handed to a LanravoCallback: the RetrofitError's message, such as "400 Bad Request".
 */
public class SkillzError extends RuntimeException {
    public SkillzError(RetrofitError error) {
        super(error.getMessage(), error);
    }
}
