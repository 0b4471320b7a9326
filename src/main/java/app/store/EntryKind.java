package app.store;

/**
 * The kind of a ServerEntry. Nothing sets or reads it yet, so it names no kinds.
 */
public enum EntryKind
{
}
