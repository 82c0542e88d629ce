// Stand-in for a template helper of the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.labelTemplate;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.utility.DeepUnwrap;

import java.util.List;

/**
 * leftCrop(text, n), the first n characters of the text.
 */
public class LeftCrop implements TemplateMethodModelEx
{
    @Override
    public Object exec(List args) throws TemplateModelException
    {
        String text = DeepUnwrap.unwrap((TemplateModel) args.get(0)).toString();
        int n = Integer.parseInt(DeepUnwrap.unwrap((TemplateModel) args.get(1)).toString());
        return text.length() > n ? text.substring(0, n) : text;
    }
}
