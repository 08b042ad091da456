package com.valdador.pwfl.security;

import java.util.Map;

import lombok.Builder;

/** Stand-in for the platform's login button definition. */
@Builder
public record AuthenticationButton(String name, SSORedirectType redirectType, String url, Map<String, String> styles) {
}
