/*
 * User subclass adding no members, so it parses the same JSON fields.
 */
package com.ixnofen.jrf.service;

import com.ixnofen.jrf.model.User;

public class ProfileResponse extends User {
}
