package eu.pelnemex.conversations.xmpp.jid;

/**
 * An address of the form "local@domain/resource"; the local part and the resource are optional.
 */
public final class Jid {

    private final String localpart;
    private final String domain;
    private final String resource;

    private Jid(String localpart, String domain, String resource) {
        this.localpart = localpart;
        this.domain = domain;
        this.resource = resource;
    }

    /**
     * Parses "domain", "local@domain", "domain/resource" or "local@domain/resource". Empty parts, a
     * second "@" and whitespace are rejected.
     */
    public static Jid fromString(String jid) throws InvalidJidException {
        if (jid == null || jid.isEmpty() || jid.matches(".*\\s.*")) {
            throw new InvalidJidException("Invalid jid: " + jid);
        }
        String bare = jid;
        String resource = null;
        int slash = jid.indexOf('/');
        if (slash >= 0) {
            bare = jid.substring(0, slash);
            resource = jid.substring(slash + 1);
        }
        String localpart = null;
        String domain = bare;
        int at = bare.indexOf('@');
        if (at >= 0) {
            localpart = bare.substring(0, at);
            domain = bare.substring(at + 1);
        }
        if ((localpart != null && localpart.isEmpty()) || domain.isEmpty() || domain.contains("@")
                || (resource != null && resource.isEmpty())) {
            throw new InvalidJidException("Invalid jid: " + jid);
        }
        return new Jid(localpart, domain, resource);
    }

    public Jid toBareJid() {
        return new Jid(localpart, domain, null);
    }

    public Jid toDomainJid() {
        return new Jid(null, domain, null);
    }

    public boolean isDomainJid() {
        return localpart == null;
    }

    public String getDomain() {
        return domain;
    }

    public String getLocalpart() {
        return localpart;
    }

    @Override
    public String toString() {
        return (localpart != null ? localpart + "@" : "") + domain + (resource != null ? "/" + resource : "");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Jid && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
