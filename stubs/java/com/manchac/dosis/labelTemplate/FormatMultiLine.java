// Stand-in for a template helper of the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.labelTemplate;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.utility.DeepUnwrap;

import java.util.ArrayList;
import java.util.List;

/**
 * formatMultiLine(text, width), the text wrapped at word boundaries into lines of at most width
 * characters (a longer word keeps a line of its own), joined with line breaks.
 */
public class FormatMultiLine implements TemplateMethodModelEx
{
    @Override
    public Object exec(List args) throws TemplateModelException
    {
        return String.join("\n", wrap(args));
    }

    protected List<String> wrap(List args) throws TemplateModelException
    {
        return wrap(arg(args, 0), Integer.parseInt(arg(args, 1)));
    }

    protected static String arg(List args, int i) throws TemplateModelException
    {
        return DeepUnwrap.unwrap((TemplateModel) args.get(i)).toString();
    }

    protected static List<String> wrap(String text, int width)
    {
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : text.trim().split("\\s+"))
        {
            if (line.isEmpty())
            {
                line = word;
            }
            else if (line.length() + 1 + word.length() <= width)
            {
                line += " " + word;
            }
            else
            {
                lines.add(line);
                line = word;
            }
        }
        lines.add(line);
        return lines;
    }
}
