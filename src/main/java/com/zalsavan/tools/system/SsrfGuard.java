/*
 * Refuses outbound HTTP hosts whose addresses are loopback, private, link-local, multicast or
 * otherwise non-public. As an OkHttp Dns it wraps another resolver and rejects the whole answer if
 * any address falls in BLOCKED, either directly or through an IPv4 address carried inside an IPv6
 * one. checkHost runs the same test ahead of a request, refusing IP-shaped text the JDK would not
 * parse as an address. refuseProxiedRoute handles routes where a proxy, not this client, would
 * resolve the host, and refuses every non-direct proxy.
 */
package com.zalsavan.tools.system;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SsrfGuard implements Dns {

  private static final Logger logger = LoggerFactory.getLogger(SsrfGuard.class);

  private static final String OPT_OUT =
      " — enable allowPrivateNetwork(true) / ZALSAVAN_HTTP_ALLOW_PRIVATE=1 to permit";

  /**
   * Checks shape only: a colon with hex digits, colons and dots, or only digits and dots. "10.1"
   * and "::1" match and "example.com" does not; jdkParsesAsLiteral decides whether a match is
   * valid.
   */
  private static final Pattern IP_LITERAL = Pattern.compile("([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)");

  /**
   * For a literal the system resolver parses the text instead of querying DNS, so this lookup
   * amounts to an address check.
   */
  private static final Dns LITERAL_GUARD = over(Dns.SYSTEM);

  private final Dns delegate;

  private SsrfGuard(Dns delegate) {
    this.delegate = delegate;
  }

  public static Dns over(Dns delegate) {
    return new SsrfGuard(delegate);
  }

  /**
   * Resolves through the JDK rather than a Dns and throws a plain IOException at the first blocked
   * address.
   */
  static void assertHostAllowed(String host) throws IOException {
    for (InetAddress address : InetAddress.getAllByName(host)) {
      if (isBlocked(address)) {
        throw refusal(host, address, IOException::new);
      }
    }
  }

  @Override
  public List<InetAddress> lookup(String hostname) throws UnknownHostException {
    // One blocked entry refuses the host, because a client may connect to any address in the
    // answer.
    List<InetAddress> resolved = delegate.lookup(hostname);
    for (InetAddress address : resolved) {
      if (isBlocked(address)) {
        throw refusal(hostname, address, UnknownHostException::new);
      }
    }
    return resolved;
  }

  /**
   * The lookup result is discarded; only the exception matters. Literals skip the caller's
   * resolver and are checked after validation.
   */
  public static void checkHost(String host, Dns resolver) throws UnknownHostException {
    if (!isIpLiteral(host)) {
      over(resolver).lookup(host);
      return;
    }
    // For example "1.2.3.4.5" matches IP_LITERAL but fails here.
    if (!jdkParsesAsLiteral(host)) {
      throw new UnknownHostException(
          "blocked by SSRF guard: '" + host + "' is not a valid IP address");
    }
    LITERAL_GUARD.lookup(host);
  }

  public static void refuseProxiedRoute(OkHttpClient client, HttpUrl url) throws IOException {
    List<Proxy> proxies;
    // An explicitly set proxy is the only route considered; otherwise the selector is asked.
    if (client.proxy() != null) {
      proxies = List.of(client.proxy());
    } else {
      // The origin carries only scheme, host and port, with no path or query.
      URI origin =
          new HttpUrl.Builder()
              .scheme(url.scheme())
              .host(url.host())
              .port(url.port())
              .build()
              .uri();
      // When the URI has no host, no route is checked and nothing is refused.
      if (origin.getHost() == null) {
        return;
      }
      List<Proxy> selected;
      try {
        selected = client.proxySelector().select(origin);
      } catch (RuntimeException e) {
        throw new IOException(
            "blocked by SSRF guard: the ProxySelector failed for '"
                + url.host()
                + "', so the route cannot be checked",
            e);
      }
      // A null list counts as no proxies, which leaves nothing to refuse.
      proxies = selected == null ? List.of() : selected;
    }
    for (Proxy proxy : proxies) {
      // Any non-direct entry refuses the URL, even when a DIRECT entry is also listed.
      if (proxy.type() != Proxy.Type.DIRECT) {
        throw new IOException(
            "blocked by SSRF guard: '"
                + url.host()
                + "' would be fetched through "
                + proxy.type()
                + " proxy "
                + describe(proxy)
                + ", which resolves it unchecked"
                + OPT_OUT);
      }
    }
  }

  public static boolean isIpLiteral(String host) {
    return IP_LITERAL.matcher(host).matches();
  }

  /** Mirrors the JDK's IPv4 literal forms: up to four dotted parts, the last one filling the remaining bytes. */
  public static boolean jdkParsesAsLiteral(String host) {
    // Any text containing a colon passes; IPv6 validity is left to the JDK parse inside
    // LITERAL_GUARD.
    if (host.indexOf(':') >= 0) {
      return true;
    }
    if (host.isEmpty() || host.length() > 15) {
      return false;
    }
    // The -1 limit keeps trailing empty parts, so "1.2." ends in an empty part and is rejected.
    String[] parts = host.split("\\.", -1);
    if (parts.length > 4) {
      return false;
    }
    for (int i = 0; i < parts.length; i++) {
      String part = parts[i];
      if (part.isEmpty()) {
        return false;
      }
      for (int k = 0; k < part.length(); k++) {
        char c = part.charAt(k);
        if (c < '0' || c > '9') {
          return false;
        }
      }
      boolean last = i == parts.length - 1;
      // The last part fills the remaining bytes. In "10.1" it sits at i=1 with max 2^24-1 =
      // 16777215, and a lone part may reach 2^32-1. Earlier parts stop at 255, and at most 15
      // digits always fit a long.
      long max = last ? (1L << ((4 - i) * 8)) - 1L : 255L;
      if (Long.parseLong(part) > max) {
        return false;
      }
    }
    return true;
  }

  static boolean isBlocked(InetAddress address) {
    byte[] bytes = address.getAddress();
    for (Range range : BLOCKED) {
      if (range.contains(bytes)) {
        return true;
      }
    }
    byte[] embedded = embeddedIpv4(bytes);
    return embedded != null && isBlocked(ipv4(embedded));
  }

  /**
   * Returns the four embedded bytes, or null for IPv4 input and for IPv6 addresses that carry no
   * IPv4 address.
   */
  static byte[] embeddedIpv4(byte[] bytes) {
    if (bytes.length != 16) {
      return null;
    }
    // IPv4-compatible (::a.b.c.d) and IPv4-mapped (::ffff:a.b.c.d)
    if (zero(bytes, 0, 10) && (bytes[10] == 0 && bytes[11] == 0 || bytes[10] == -1 && bytes[11] == -1)) {
      return Arrays.copyOfRange(bytes, 12, 16);
    }
    // NAT64 well-known prefix 64:ff9b::/96
    if (bytes[0] == 0 && bytes[1] == 100 && bytes[2] == -1 && bytes[3] == (byte) 0x9B && zero(bytes, 4, 12)) {
      return Arrays.copyOfRange(bytes, 12, 16);
    }
    // 6to4 2002::/16
    if (bytes[0] == 0x20 && bytes[1] == 0x02) {
      return Arrays.copyOfRange(bytes, 2, 6);
    }
    // Teredo 2001:0::/32, client address stored inverted
    if (bytes[0] == 0x20 && bytes[1] == 0x01 && bytes[2] == 0 && bytes[3] == 0) {
      byte[] client = Arrays.copyOfRange(bytes, 12, 16);
      for (int i = 0; i < client.length; i++) {
        // For example, stored bytes 0x80 0xFF 0xFF 0xFE invert to 127.0.0.1.
        client[i] = (byte) ~client[i];
      }
      return client;
    }
    return null;
  }

  private static boolean zero(byte[] bytes, int from, int to) {
    for (int i = from; i < to; i++) {
      if (bytes[i] != 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * The exception type is chosen by the caller, so lookup can keep its UnknownHostException
   * signature. The address is logged only at debug level, and the message names just the host.
   */
  private static <E extends IOException> E refusal(
      String host, InetAddress address, Function<String, E> type) {
    logger.debug(
        "SSRF guard refused '{}': it resolves to non-public address {}",
        host,
        address.getHostAddress());
    return type.apply(
        "blocked by SSRF guard: '" + host + "' resolves to a non-public address" + OPT_OUT);
  }

  private static String describe(Proxy proxy) {
    return proxy.address() instanceof InetSocketAddress a
        ? a.getHostString() + ":" + a.getPort()
        : String.valueOf(proxy.address());
  }

  /**
   * Four bytes always parse; the catch exists only to satisfy the checked exception.
   */
  private static InetAddress ipv4(byte[] four) {
    try {
      return InetAddress.getByAddress(four);
    } catch (UnknownHostException e) {
      throw new IllegalStateException("four address bytes are always a valid IPv4 address", e);
    }
  }

  /**
   * Parses a CIDR prefix once, at construction; source is a label used only by toString.
   */
  static final class Range {

    private final String cidr;
    private final String source;
    private final byte[] prefix;
    private final int bits;

    Range(String cidr, String source) {
      this.cidr = cidr;
      this.source = source;
      int slash = cidr.indexOf('/');
      // The prefix length, 4 or 16 bytes, decides which address family the range can match. A cidr
      // without a slash fails in substring.
      this.prefix = literal(cidr.substring(0, slash)).getAddress();
      this.bits = Integer.parseInt(cidr.substring(slash + 1));
      if (bits < 0 || bits > prefix.length * 8) {
        throw new IllegalArgumentException("prefix length out of range: " + cidr);
      }
    }

    boolean contains(byte[] address) {
      // IPv4 ranges never match IPv6 bytes; embedded addresses reach them only through
      // embeddedIpv4.
      if (address.length != prefix.length) {
        return false;
      }
      int whole = bits / 8;
      for (int i = 0; i < whole; i++) {
        if (address[i] != prefix[i]) {
          return false;
        }
      }
      int rest = bits % 8;
      if (rest == 0) {
        return true;
      }
      int mask = (0xFF << (8 - rest)) & 0xFF;
      return (address[whole] & mask) == (prefix[whole] & mask);
    }

    String cidr() {
      return cidr;
    }

    String source() {
      return source;
    }

    @Override
    public String toString() {
      return cidr + " (" + source + ")";
    }

    private static InetAddress literal(String text) {
      try {
        return InetAddress.getByName(text);
      } catch (UnknownHostException e) {
        throw new IllegalArgumentException("not an address literal: " + text, e);
      }
    }
  }

  /**
   * Order does not matter, since isBlocked returns at the first containing range.
   */
  static final List<Range> BLOCKED = List.of(
      new Range("0.0.0.0/8", "RFC 1122: this network"),
      new Range("10.0.0.0/8", "RFC 1918: private"),
      new Range("100.64.0.0/10", "RFC 6598: shared address space (CGNAT; Alibaba Cloud metadata 100.100.100.200)"),
      new Range("127.0.0.0/8", "RFC 1122: loopback"),
      new Range("168.63.129.16/32", "Azure WireServer (host agent and metadata)"),
      new Range("169.254.0.0/16", "RFC 3927: link-local (cloud metadata 169.254.169.254)"),
      new Range("172.16.0.0/12", "RFC 1918: private"),
      new Range("192.0.0.0/24", "RFC 6890: IETF protocol assignments"),
      new Range("192.168.0.0/16", "RFC 1918: private"),
      new Range("198.18.0.0/15", "RFC 2544: benchmarking"),
      new Range("224.0.0.0/4", "RFC 5771: multicast"),
      new Range("240.0.0.0/4", "RFC 1112: reserved, 255.255.255.255 included"),
      new Range("::/128", "RFC 4291: unspecified"),
      new Range("::1/128", "RFC 4291: loopback"),
      new Range("64:ff9b:1::/48", "RFC 8215: local-use NAT64"),
      new Range("fc00::/7", "RFC 4193: unique-local"),
      new Range("fe80::/10", "RFC 4291: link-local"),
      new Range("fec0::/10", "RFC 3879: deprecated site-local"),
      new Range("ff00::/8", "RFC 4291: multicast"));
}
