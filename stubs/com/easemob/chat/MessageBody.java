// Stand-in for the Easemob SDK's message body: the base of every kind of body.
package com.easemob.chat;

public abstract class MessageBody {
}
