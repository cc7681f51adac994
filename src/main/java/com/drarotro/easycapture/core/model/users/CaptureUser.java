/*
 * A user that adds nothing to OBUser; its "@type" is "CaptureUser".
 */
package com.drarotro.easycapture.core.model.users;

public class CaptureUser extends OBUser {
}
