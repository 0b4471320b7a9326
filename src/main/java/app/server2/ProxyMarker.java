package app.server2;

public interface ProxyMarker {
}
