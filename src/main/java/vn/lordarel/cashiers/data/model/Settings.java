package vn.lordarel.cashiers.data.model;

/**
 * The shop's settings that come with the session.
 */
public class Settings {
}
