package com.dravivo.basis.session

/**
 * Checks whether a user may sign in; Left gives the reason why not.
 */
trait UserValidator {
  def validate(user: User): Either[String, Unit]
}

/** The checks every sign-in makes: the user is neither blocked nor inactive. */
object BaseUserValidator extends UserValidator {
  override def validate(user: User): Either[String, Unit] =
    if (user.isBlocked) Left(s"login attempt for blocked user '${user.getName}'")
    else if (!user.isActive) Left(s"login attempt for inactive user '${user.getName}'")
    else Right(())
}
