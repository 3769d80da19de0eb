// Stand-in for the installer's base class of custom rules: the installer asks evaluateRule whether
// a step applies.
package com.zerog.ia.api.pub;

public abstract class CustomCodeRule
{
  public abstract boolean evaluateRule();
}
