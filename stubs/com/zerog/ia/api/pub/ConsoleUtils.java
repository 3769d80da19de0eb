// Stand-in for the installer's console service: prompts on the output and reads the answers line by
// line from the input; the answer "back" asks for the previous step.
package com.zerog.ia.api.pub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.Vector;

public class ConsoleUtils
{
  private final BufferedReader in;
  private final PrintStream out;

  public ConsoleUtils(BufferedReader in, PrintStream out)
  {
    this.in = in;
    this.out = out;
  }

  /** Returns the line typed; "back" throws PreviousRequestException where allowBack is set. */
  public String promptAndGetValue(String prompt, boolean allowBack) throws PreviousRequestException
  {
    out.print(prompt + " ");
    out.flush();
    String line;
    try
    {
      line = in.readLine();
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    if (line == null)
      throw new IllegalStateException("end of console input");
    if (allowBack && line.trim().equalsIgnoreCase("back"))
      throw new PreviousRequestException();
    return line;
  }

  /** Lists the choices numbered from 1, asks until a listed number is typed, returns its index from 0. */
  public int createChoiceListAndGetValue(String prompt, Vector<?> choices) throws PreviousRequestException
  {
    out.println(prompt);
    for (int i = 0; i < choices.size(); i++)
      out.println("  " + (i + 1) + ": " + choices.get(i));
    while (true)
    {
      String line = promptAndGetValue("Choice (1-" + choices.size() + ", back):", true).trim();
      int number = line.matches("\\d{1,9}") ? Integer.parseInt(line) : 0;
      if (number >= 1 && number <= choices.size())
        return number - 1;
      out.println("Invalid choice: " + line);
    }
  }
}
