package zendesk.core;

/**
 * Stand-in for the Zendesk SDK, which is not served: who the user is to the support desk.
 */
public interface Identity {
}
