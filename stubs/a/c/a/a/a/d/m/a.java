// Stand-in for the Open Measurement SDK's user interaction type.
package a.c.a.a.a.d.m;

public enum a { CLICK, INVITATION_ACCEPTED }
