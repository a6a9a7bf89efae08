package kd.bos.dataentity.metadata.database;

/**
 * Stand-in for the host platform's database description: the tables an entity map was built into.
 */
public class DbMetadataDatabase {
}
