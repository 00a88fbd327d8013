package unnamed;

/**
 * What an activity-result request asks for and returns.
 */
public abstract class ResultContract {
}
