package com.dravivo.webui.jsonserialization

/** The value a client sends for a member (None: no value). */
trait MemberChange {
  def value: Option[String]
}

/** A member value sent with the hash of the value the client was given, so a change of a hidden value can be checked. */
class HashedMemberChange(val value: Option[String], val hash: String) extends MemberChange

class UnhashedMemberChange(val value: Option[String]) extends MemberChange

/** The changes a client request sends for one object: by member name. */
case class IncomingChange(id: Long, members: Map[String, MemberChange])
