package stubs.searchcluster;

/**
 * Part of the search-cluster stand-in: an error answered in the cluster's form and status.
 */
class Failure extends RuntimeException {
    final int status;
    final String type;

    Failure(int status, String type, String reason) {
        super(reason);
        this.status = status;
        this.type = type;
    }
}
