// Stand-in for a template helper of the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.labelTemplate;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.utility.DeepUnwrap;

import java.time.temporal.ChronoUnit;
import java.util.List;

/**
 * dateDiff(from, to), the whole days from the one date to the other. Dates as for dateAdd.
 */
public class DateDiff implements TemplateMethodModelEx
{
    @Override
    public Object exec(List args) throws TemplateModelException
    {
        return ChronoUnit.DAYS.between(DateAdd.toLocalDate(DeepUnwrap.unwrap((TemplateModel) args.get(0))),
                DateAdd.toLocalDate(DeepUnwrap.unwrap((TemplateModel) args.get(1))));
    }
}
