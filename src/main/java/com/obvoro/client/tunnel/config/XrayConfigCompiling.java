/*
 * Compiles a runtime bundle and server host into an Xray config; it may throw URI or JSON errors.
 */
package com.obvoro.client.tunnel.config;

import java.net.URISyntaxException;

import org.json.JSONException;

public interface XrayConfigCompiling {
  CompiledXrayConfig compile(ObvoroRuntimeBundle bundle, String serverHost) throws URISyntaxException, JSONException;
}
